/*
 * Defines the numeric command codes, each a distinct int, that identify request and notification
 * types, so other code can refer to them by name instead of by literal value.
 */
package com.quadefen.Jnpc;

/**
 * Interface fields are implicitly public, static and final, so an implementing class can use
 * CMD_LOGIN and the rest without qualification.
 */
public interface Command {
    /**
     * Codes 0x01 to 0x12 cover login, events, modules and status notifications; 0x0F is skipped,
     * so no constant has that value.
     */
    public static final int         CMD_LOGIN                   = 0x01;
    public static final int         CMD_LOGOUT                  = 0x02;
    public static final int         CMD_EVT_REG                 = 0x03;
    public static final int         CMD_EVT_NOTIFY              = 0x04;
    public static final int         CMD_GET_SUPPORTED_MOD       = 0x05;
    public static final int         CMD_GET_SUPPORTED_MOD_NAME  = 0x06;
    public static final int         CMD_GET_MOD_VAR_VALUE       = 0x07;
    public static final int         CMD_SET_CREATE_VAR_VALUE    = 0x08;
    public static final int         CMD_GET_MONITOR_CTLR_DATA   = 0x09;
    public static final int         CMD_GET_RA_CONFIG           = 0x0A;
    public static final int         CMD_GET_MOD_STATUS          = 0x0B;
    public static final int         CMD_SET_MOD_STATUS          = 0x0C;
    public static final int         CMD_DEL_VAR                 = 0x0D;
    public static final int         CMD_CTLR_STAT_NOTIFY        = 0x0E;
    public static final int         CMD_SERVICE_STAT_NOTIFY     = 0x10;
    public static final int         CMD_SERVICE_CUSTOM_NOTIFY_MSG = 0x11;
    public static final int         CMD_GENERATE_DUMMY_EVT        = 0x12;
    /**
     * Configuration key get and set sit at 0x20 and 0x21, and the encryption pair at 0x30 and
     * 0x31.
     */
    public static final int         CMD_GET_CFG_KEY_VALUE       = 0x20;
    public static final int         CMD_SET_CFG_KEY_VALUE       = 0x21;
    public static final int         CMD_SET_ENCRYPT             = 0x30;
    public static final int         CMD_GET_ENCRYPT             = 0x31;
    /**
     * Plugin commands run contiguously from 0x50 to 0x57, with CMD_PHONE_HOME last in that block.
     */
    public static final int         CMD_GET_PLUGIN_FILES        = 0x50;
    public static final int         CMD_CREATE_PLUGIN           = 0x51;
    public static final int         CMD_DEL_PLUGIN              = 0x52;
    public static final int         CMD_CREATE_PLUGIN_RECV      = 0x53;
    public static final int         CMD_DEL_PLUGIN_RECV         = 0x54;
    public static final int         CMD_GET_ALL_PLUGIN          = 0x55;
    public static final int         CMD_GET_PLUGIN_RECVS        = 0x56;
    public static final int         CMD_PHONE_HOME              = 0x57;
    /**
     * 0x60 to 0x65 hold the ini file and group commands; CMD_REMOTE_LOG_NOTIFY is 0x70 and
     * CMD_IMPROP_STATUS is 0x75.
     */
    public static final int         CMD_GET_INI_FILE            = 0x60;
    public static final int         CMD_CREATE_GROUP            = 0x61;
    public static final int         CMD_DEL_GROUP               = 0x62;
    public static final int         CMD_ADD_GROUP_AGENT         = 0x63;
    public static final int         CMD_REMOVE_GROUP_AGENT      = 0x64;
    public static final int         CMD_SET_INI_PRO     		= 0x65;
    public static final int         CMD_REMOTE_LOG_NOTIFY       = 0x70;
    public static final int         CMD_IMPROP_STATUS			= 0x75;
}
