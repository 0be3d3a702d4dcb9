package edu.mit.media.ie.shair.flashair;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020010;
        public static final int icon=0x7f020011;
    }
    public static final class id {
        public static final int apSupportCheckBox=0x7f080006;
        public static final int apSupportedLabel=0x7f080010;
        public static final int apSupportedText=0x7f080011;
        public static final int ipAddrLabel=0x7f08000e;
        public static final int ipAddrText=0x7f08000f;
        public static final int lifeProgress=0x7f080015;
        public static final int listButton=0x7f080001;
        public static final int listView=0x7f080004;
        public static final int localImageButton=0x7f080017;
        public static final int logText=0x7f080019;
        public static final int modeLabel=0x7f08000a;
        public static final int modeText=0x7f08000b;
        public static final int nodeIDLabel=0x7f080008;
        public static final int nodeIDText=0x7f080009;
        public static final int onOffButton=0x7f080000;
        public static final int peerSpinner=0x7f080016;
        public static final int reconfigLockCheckBox=0x7f080007;
        public static final int remoteImageButton=0x7f080018;
        public static final int ssidLabel=0x7f08000c;
        public static final int ssidText=0x7f08000d;
        public static final int stateLabel=0x7f080012;
        public static final int stateProgress=0x7f080014;
        public static final int stateText=0x7f080013;
        public static final int testToggleButton=0x7f080005;
        public static final int textView=0x7f080003;
        public static final int uploadButton=0x7f080002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_networktest=0x7f030001;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        /** Application theme. */
        public static final int AppTheme=0x7f060001;
    }
}
