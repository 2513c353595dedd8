package jp.lorlevik.fluctsdk.shared;

/**
 * A creative's p, k and v values, which the event log carries.
 */
public class PKV {
    private final String p;
    private final String k;
    private final String v;

    public PKV(String p, String k, String v) {
        this.p = p;
        this.k = k;
        this.v = v;
    }

    public String getP() {
        return p;
    }

    public String getK() {
        return k;
    }

    public String getV() {
        return v;
    }
}
