/*
 * Enumerates the meeting stages: lobby, joining, and in the room.
 */
package com.drarevan.app.meeting

enum class MeetingStage { LOBBY, JOINING, IN_ROOM }
