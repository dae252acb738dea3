/*
 * Adds nothing to the base callback, so every arriving message is rejected.
 */
package com.belnorix.mqtt;

public class MQTTScenarioSchedule extends MQTTMsgArriveCallBack {

}
