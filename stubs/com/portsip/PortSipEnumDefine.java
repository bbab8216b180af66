// Stand-in for the PortSIP VoIP SDK (com.portsip), a proprietary engine not obtainable here.
// It speaks no SIP and carries no audio. Only the constants and the nested type that the app uses.
// The codec ids are the RTP payload types (RFC 3551 static ones, 97+ for the dynamic ones).
package com.portsip;

public final class PortSipEnumDefine {
    public static final int ENUM_AUDIOCODEC_PCMU = 0;
    public static final int ENUM_AUDIOCODEC_GSM = 3;
    public static final int ENUM_AUDIOCODEC_PCMA = 8;
    public static final int ENUM_AUDIOCODEC_G722 = 9;
    public static final int ENUM_AUDIOCODEC_G729 = 18;
    public static final int ENUM_AUDIOCODEC_ILBC = 97;
    public static final int ENUM_AUDIOCODEC_AMR = 98;
    public static final int ENUM_AUDIOCODEC_AMRWB = 99;
    public static final int ENUM_AUDIOCODEC_SPEEX = 100;
    public static final int ENUM_AUDIOCODEC_SPEEXWB = 101;
    public static final int ENUM_AUDIOCODEC_ISACWB = 102;
    public static final int ENUM_AUDIOCODEC_ISACSWB = 103;
    public static final int ENUM_AUDIOCODEC_OPUS = 104;

    /** An audio route; only used as a type in OnPortSIPEvent.onAudioDeviceChanged, which this stand-in never fires. */
    public enum AudioDevice {
    }

    private PortSipEnumDefine() {
    }
}
