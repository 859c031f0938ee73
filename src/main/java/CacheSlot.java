class CacheSlot
{
    int tag;
    int move;
    short score;
    short flags;

    int getDepth()
    {
        // Reads only 10 bits, so depths above 1023 come back truncated.
        return flags >> 3 & 1023;
    }

    int getKind()
    {
        return flags >> 1 & 3;
    }

    // Packs the depth into bits 3 and up and the kind into bits 1-2
    void setFlags(int depth, int kind)
    {
        flags = (short)(depth << 3 | kind << 1);
    }
}
