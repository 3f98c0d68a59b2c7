/*
 * A COperate of type F5_F6_SEQUENCE that also carries a sequence ID, starting at 0 and set by
 * callers.
 */
package com.mm.android.avnetsdk.operate;

public class CSequenceOperate extends COperate {
    private int sequenceID;

    public CSequenceOperate() {
        super();
        this.sequenceID = 0;
        m_opType = OpType.F5_F6_SEQUENCE;
    }

    public int getSequenceID() {
        return sequenceID;
    }

    public void setSequenceID(int sequenceID) {
        this.sequenceID = sequenceID;
    }
}
