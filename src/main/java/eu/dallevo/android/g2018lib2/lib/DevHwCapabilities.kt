package eu.dallevo.android.g2018lib2.lib

/**
 * @var chn_num:        int
 * @var audio_in_num:   int
 * @var sound_type:     int   //0-bit; 1-bit
 * @var audio_out_num:  int
 * @var alarm_in_num:   int
 * @var alarm_out_num:  int
 * @var rs485_num:      int
 * @var rs232_Num:      int
 * @var netcard_num:    int
 * @var usb_num:        int
 * @var sd_num:         int
 * @var hd_num:         int
 * @var is_wifi:        int
 * @var is_poe:         int
 * @var is_ir:          int
 * @var is_pir:         int
 * @var is_bnc:         int
 * @var is_ptz:         int
 * @var is_wifi_hot:    int
 * @var resv:           int
 */
class DevHwCapabilities (
    public var chn_num:        Int = 0,
    public var audio_in_num:   Int = 0,
    public var sound_type:     Int = 0 , //0-bit; 1-bit
    public var audio_out_num:  Int = 0,
    public var alarm_in_num:   Int = 0,
    public var alarm_out_num:  Int = 0,
    public var rs485_num:      Int = 0,
    public var rs232_Num:      Int = 0,
    public var netcard_num:    Int = 0,
    public var usb_num:        Int = 0,
    public var sd_num:         Int = 0,
    public var hd_num:         Int = 0,
    public var is_wifi:        Int = 0,
    public var is_poe:         Int = 0,
    public var is_ir:          Int = 0,
    public var is_pir:         Int = 0,
    public var is_bnc:         Int = 0,
    public var is_ptz:         Int = 0,
    public var is_wifi_hot:    Int = 0,
    public var resv:           Int = 0
)
