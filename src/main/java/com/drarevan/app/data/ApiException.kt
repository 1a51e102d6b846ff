package com.drarevan.app.data

class ApiException(message: String) : Exception(message)
