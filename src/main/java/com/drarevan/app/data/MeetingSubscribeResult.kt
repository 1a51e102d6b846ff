package com.drarevan.app.data

data class MeetingSubscribeResult(val answerSdp: String?, val offerSdp: String?)
