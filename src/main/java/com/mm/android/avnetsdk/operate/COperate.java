/*
 * Carries one request/response exchange: the PDU to send, the PDU that parses the reply, an
 * operation type, the raw reply buffer and an event that a waiting caller blocks on. process
 * deserializes the stored buffer into the receive PDU and then signals the event, so the receive
 * buffer must be set before process runs.
 */
package com.mm.android.avnetsdk.operate;

import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.utilty.Event;

public class COperate {
    private IPDU recvPDU;
    private IPDU sendPDU;

    protected Event m_waitEvent;
    protected OpType m_opType;
    protected int m_nRecvBufLen;
    protected byte[] m_recvBuf;

    public COperate() {
        m_waitEvent = new Event(false);
        m_opType = OpType.NULL;
    }

    public COperate(OpType opType) {
        m_waitEvent = new Event(false);
        m_opType = opType;
    }

    public OpType getOpType() {
        return m_opType;
    }

    public void setSRPDU(IPDU sendPDU, IPDU recvPDU) {
        this.sendPDU = sendPDU;
        this.recvPDU = recvPDU;
    }

    public void setRecvBuf(byte[] recvBuf, int nRecvBufLen) {
        m_recvBuf = recvBuf;
    }

    public void setSendPDU(IPDU sendPDU) {
        this.sendPDU = sendPDU;
    }

    public IPDU getSendPDU() {
        return this.sendPDU;
    }

    public void setRecvPDU(IPDU recvPDU) {
        this.recvPDU = recvPDU;
    }

    public IPDU getRecvPDU() {
        return this.recvPDU;
    }

    public Event getWaitEvent() {
        return m_waitEvent;
    }

    /**
     * Without a receive PDU it returns before signaling, so no waiter is woken; notify wakes only
     * one thread waiting on the event's monitor.
     */
    public void process() {

        IPDU tmpPDU = recvPDU;

        if (tmpPDU == null) {
            return;
        }

        tmpPDU.Deserialize(m_recvBuf);

        synchronized (m_waitEvent) {
            m_waitEvent.setEvent();
            m_waitEvent.notify();
        }

    }
}
