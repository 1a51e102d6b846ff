package com.drarevan.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drarevan.app.data.ChatMessage
import com.drarevan.app.data.Conversation
import com.drarevan.app.vm.AppViewModel

@Composable
fun ChatScreen(vm: AppViewModel, conv: Conversation) {}

@Composable
fun MessageBubble(msg: ChatMessage, senderName: String?, displayName: String, avatarUrl: String?, readText: String?,
                  onDelete: () -> Unit = MessageBubbleFirstNoop, onAgree: ((Boolean) -> Unit)? = null) {}

@Composable
fun ImagePickerScreen(vm: AppViewModel) {}

fun launchCamera(vm: AppViewModel, ctx: Context, pendingCamUri: MutableState<Uri?>, cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>) {}

@Composable
fun CallScreen(vm: AppViewModel) {}
