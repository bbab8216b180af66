package com.ixrivik.restclient.model

/**
 * Request body holding the wire value of a CallStrategy.
 */
class CallStrategyModel(var callStrategy: String?)
