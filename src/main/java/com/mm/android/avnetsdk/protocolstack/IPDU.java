package com.mm.android.avnetsdk.protocolstack;

/**
 * One protocol packet: a 32-byte header, then the body whose length sits at offset 4.
 */
public interface IPDU {
    byte[] Serialize();

    boolean Deserialize(byte[] buffer);
}
