/*
 * Enumerates the signaling operations, each paired with the wire name it is sent under.
 * SignalingHandler puts method.method into the outgoing request and uses the enum name only in its
 * log line.
 */
package com.ixrivik.android.network.socket

enum class Method(val method: String) {
  CreateRoom("createRoom"),
  JoinRoom("joinRoom"),
  ExitRoom("exitRoom"),
  UpdateData("updateData"),
  GetUsers("getUsers"),
  GetProducers("getProducers"),
  GetSpeaker("getSpeaker"),
  GetRtpCapabilities("getRtpCapabilities"),
  CreateTransport("createTransport"),
  ConnectTransport("connectTransport"),
  Consume("consume"),
  Produce("produce"),
  CloseProducer("closeProducer"),
  PauseProducer("pauseProducer"),
  ResumeProducer("resumeProducer"),
  PauseConsumer("pauseConsumer"),
  ResumeConsumer("resumeConsumer"),
  GetProducerStats("getProducerStats"),
  GetConsumerStats("getConsumerStats"),
  SetConsumerPreferredLayers("setConsumerPreferredLayers"),
  RaiseEvent("raiseEvent"),
  Dump("dump")
}
