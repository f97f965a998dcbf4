/*
 * Holds the codes and indices of one chord symbol, with an ordering that depends on whether two
 * symbols share a tonality. Within the same tonalityIndex, symbols sort by symbolCode; across
 * different tonalities, they sort by indexOrder.
 */
package chord;

public class SymbolT implements Comparable
{
    public long symbolCode;

    public long intervalCode;

    public int params;

    public int tonalityIndex;

    public int indexOrder;

    public int bassIndex;

    public int code;

    @Override
    public int compareTo(Object o)
    {
        SymbolT that = (SymbolT)o;

        // With equal tonalityIndex, symbolCode 5 against 9 gives -1 and indexOrder is ignored; the
        // argument must be a SymbolT.
        if(this.tonalityIndex == that.tonalityIndex)
        {
            return this.symbolCode < that.symbolCode ? -1 : (this.symbolCode <= that.symbolCode) ? 0 : 1;
        }

        // With different tonalities, only indexOrder decides; equal indexOrder values give 0.
        return this.indexOrder < that.indexOrder ? -1 : (this.indexOrder <= that.indexOrder) ? 0 : 1;
    }


    @Override
    public String toString()
    {
        return "SymbolT{" +
            "symbolCode=" + this.symbolCode +
            ", intervalCode=" + this.intervalCode +
            ", params=" + this.params +
            ", tonalityIndex=" + this.tonalityIndex +
            ", indexOrder=" + this.indexOrder +
            ", bassIndex=" + this.bassIndex +
            ", code=" + this.code +
            '}';
    }
}
