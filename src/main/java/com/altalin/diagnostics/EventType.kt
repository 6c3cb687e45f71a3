package com.altalin.diagnostics

// Kind of lifecycle event recorded for a service.
enum class EventType { START, STOP, REJECTED, TIMEOUT }
