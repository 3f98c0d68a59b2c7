/*
 * Feeds hand-built byte buffers to CTcpSocket.onData, which receives the buffer and its filled
 * length and returns how many trailing bytes it left unconsumed. Before each call, the test
 * registers the COperate entries that the replies should reach, each with an empty reply PDU. A
 * handled packet sets its operation's wait event and fills that PDU, which the tests then inspect.
 * When a tail is kept, the caller passes it again at the start of the next buffer.
 */
package com.mm.android.avnetsdk.module.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.protocolstack.ConfigGetResponse;
import com.mm.android.avnetsdk.protocolstack.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * How the receive side cuts the TCP byte stream into packets: a 32-byte header whose offset 4 holds
 * the body length, with the unconsumed tail handed back to be read again with the next bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CTcpSocketTest {

    /**
     * Only one byte of the length field is written, so bodyLength must stay below 256. The body is
     * filled with letters, so its bytes can be compared after parsing.
     */
    private static byte[] packet(int command, int bodyLength) {
        byte[] p = new byte[32 + bodyLength];
        p[0] = (byte) command;
        p[4] = (byte) bodyLength;
        p[12] = 0x3D;
        for (int i = 32; i < p.length; i++) {
            p[i] = (byte) ('a' + i % 26);
        }
        return p;
    }

    /**
     * The reply PDU is attached before the operation is registered, so onData has an object to
     * fill when the matching packet arrives.
     */
    private static COperate expect(COperateData data, OpType type, com.mm.android.avnetsdk.protocolstack.IPDU reply) {
        COperate op = new COperate(type);
        op.setRecvPDU(reply);
        data.addOperate(op);
        return op;
    }

    private static byte[] buffer(byte[]... parts) {
        // A single 4096-byte buffer holds all the parts back to back. The length argument of
        // onData, not the buffer size, tells how much of it is valid.
        byte[] buf = new byte[4096];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, buf, at, part.length);
            at += part.length;
        }
        return buf;
    }

    @Test
    public void packetSplitAcrossReadsIsHandledOnceWhole() {
        CTcpSocket socket = new CTcpSocket();
        COperateData data = new COperateData();
        socket.setOperateData(data);
        COperate login = expect(data, OpType.REQ_LOGIN, new LoginResponse());
        byte[] reply = packet(0xB0, 10);

        // Twenty bytes do not even hold the 32-byte header, so nothing is handled and all 20 are
        // kept.
        assertEquals(20, socket.onData(1, buffer(reply), 20));
        assertFalse(login.getWaitEvent().bSet);

        // The same buffer is given again with all 42 bytes, as a caller would after appending new
        // data to the kept tail. Nothing is left over.
        assertEquals(0, socket.onData(1, buffer(reply), reply.length));
        assertTrue(login.getWaitEvent().bSet);
        assertTrue(((LoginResponse) login.getRecvPDU()).isLoginSuccess());
    }

    @Test
    public void packetsInOneReadAreEachHandledAndThePartialTailIsKept() {
        CTcpSocket socket = new CTcpSocket();
        COperateData data = new COperateData();
        socket.setOperateData(data);
        COperate login = expect(data, OpType.REQ_LOGIN, new LoginResponse());
        ConfigGetResponse config = new ConfigGetResponse();
        COperate nic = expect(data, OpType.REQ_CFG_GET_ENCODE, config);
        byte[] first = packet(0xB0, 0);
        byte[] second = packet(0xB3, 7);
        byte[] third = packet(0xB6, 48);

        // Sizes are 32, 39 and 80 bytes. Only 40 bytes of the third are given, so it cannot be
        // handled yet.
        int kept = socket.onData(1, buffer(first, second, third), first.length + second.length + 40);

        // The first two packets are consumed (71 bytes), and the 40 bytes of the incomplete third
        // are kept.
        assertEquals(40, kept);
        assertTrue(login.getWaitEvent().bSet);
        assertTrue(nic.getWaitEvent().bSet);
        // The config reply receives exactly the 7 body bytes of the second packet, past its
        // 32-byte header.
        assertArrayEquals(java.util.Arrays.copyOfRange(second, 32, 39), config.m_retBuffer);
    }

    @Test
    public void packetLargerThanTheBufferIsDropped() {
        CTcpSocket socket = new CTcpSocket();
        socket.setOperateData(new COperateData());
        byte[] header = packet(0xBC, 0);
        // packet() writes the length's low byte at offset 4, so setting byte 5 to 0x10 makes the
        // length 4096. A 32-byte header plus that body cannot fit in a 4096-byte read.
        header[5] = 0x10;

        // The oversized packet is dropped: none of its bytes are kept for the next read.
        assertEquals(0, socket.onData(1, buffer(header), 32));
    }
}
