package com.alrilor.x8.ble.lib;

/**
 * 返回结果错误码
 */
public class BaseErrorCode {

	//连接状态
	public static final int CONN_STATE_NONE = -1;
	public static final int CONN_STATE_DISCONNECTED = 0;
	public static final int CONN_STATE_CONNECTING = 1;
	public static final int CONN_STATE_CONNECTED = 2;

	//打开设备时的错误返回码 open
    /** 打开设备时的错误返回码：打开成功*/
    public static final int OPEN_ERROR_SUCCESS = 0;
    /** 打开设备时的错误返回码：其它错误*/
    public static final int OPEN_ERROR_FAILED = -1;
    /** 打开设备时的错误返回码：超时*/
    public static final int OPEN_ERROR_TIMEOUT = -2;
    /** 打开设备时的错误返回码：地址无效*/
    public final static int OPEN_ERROR_INVALID_ADDRESS = -3;
    /** 打开设备时的错误返回码：蓝牙初始化失败*/
    public final static int OPEN_ERROR_INIT = -4;
    /** 打开设备时的错误返回码：设置中蓝牙未开启*/
    public final static int OPEN_ERROR_BLUETOOTH_OFF = -5;
    /** 打开设备时的错误返回码：Remote设备获取失败*/
    public final static int OPEN_ERROR_GET_REMOTE_DEVICE = -6;
    /** 打开设备时的错误返回码：请求连接失败*/
    public final static int OPEN_ERROR_REQUEST_CONNECT = -7;
    /** 打开设备时的错误返回码：请求Service失败*/
    public final static int OPEN_ERROR_REQUEST_FINDSERVICE = -8;
    /** 打开设备时的错误返回码：设备识别（非X8Ble设备）失败，可能是同名的其它设备*/
    public final static int OPEN_ERROR_DEVICE_IDENTIFY = -9;

	//消息交换错误 orders
	public static final int ORDER_EXCHANGE_TIMEOUT = -1;
	public static final int ORDER_EXCHANGE_INVALID_PARAM = -2;

	//读卡器返回状态码SW SW1 SW2
	public static final int SW_AUTH_FAILED = 25344;//0x6300
	public static final int SW_STATE_FALG_NOT_CHANGE = 25600;//0x6400 状态标志未改变
	public static final int SW_NO_AVAILABLE_INFORMATION = 25088;//0x6200 警告类
	public static final int SW_DATA_RESPONSE_MAY_BE_ERROR = 25217;//0X6281
	public static final int SW_FLIE_LENGTH_LESS_THAN_LE = 25218;//0X6282 文件长度小于 ＬＥ　指定的字节数
	public static final int SW_FLIE_SELECTED_INVALID = 25219;//0X6283 选择的文件无效
	public static final int SW_FCI_FORMAT_NOT_FIT_P2 = 25220;//0X6284
	public static final int SW_MEMORY_ERROR = 25985;//0x6581 存储器失败
	public static final int SW_NOT_SUPPORT_SAFE_MSG = 26754;//0X6882 不支持安全报文

	public static final int SW_LENGTH_ERROR = 26368;//0x6700 长度错误
	public static final int SW_CAN_NOT_HANDLE = 26880;//0x6900 不能处理
	public static final int SW_CMD_NOT_ACCEPT = 26881;//0x6901 命令不接受（无效）
	public static final int SW_CMD_NOT_FIT_FILE_STRUCTURE = 27009;//0x6981 命令和文件结构不相容
	public static final int SW_NOT_SATISFIED_SAFE_STATE = 27010;//0x6982 不满足安全状态
	public static final int SW_VALIDATE_FUNC_LOCKED = 27011;//0x6983 验证功能锁定的
	public static final int SW_REFERENCE_DATA_INVALID = 27012;//0x6984 引用数据无效
	public static final int SW_CONDITION_OF_USE_NOT_SATISFIED = 27013;//0x6985 使用条件不满足
	public static final int SW_NOT_CURRENT_EF = 27014;//0x6986 不是当前ＥＦ
	public static final int SW_SAFE_MSG_DATA_FIELD_MISS = 27015;//0x6987 安全报文数据对象丢失
	public static final int SW_SAFE_MSG_DATA_OBJECT_WORNG = 27016;//0x6988 安全报文数据对象不正确

	public static final int SW_DATA_FIELD_PARAM_WORNG = 27264;//0x6a80
	public static final int SW_FILE_NOT_FOUND = 27266;//0x6a82
	public static final int SW_RECORD_NOT_FOUND = 27267;//0x6A83 指定的记录不存在
	public static final int SW_FUNC_NOT_SUPPORT = 27265;//0x6a81 功能不支持
	public static final int SW_FILE_STORAGE_SPACE_NOT_ENOUGH = 27268;//0x6A84 文件存储空间不足 无足够空闲空间
	public static final int SW_PARAM_P1_P2_WORNG = 27270;//0x6A86 P1 P2 参数不正确
	public static final int SW_DATA_INVALID = 28416;//0x6F00

	public static final int SW_REFERENCE_DATA_NOT_FOUND = 27272;//0x6A88 引用数据不存在
	public static final int SW_OFFSET_ADDRESS_OUT_OF_EF = 27392;//0x6B00 偏移地址超出文件
}
