/*
 * The result of a send; it carries only Data's code.
 */
package com.taldelor.live.chat;

public class SendMsgAck extends Data {
}
