package com.drarevan.app

import android.app.Application
import com.drarevan.app.vm.AppViewModel

class DrarevanApplication : Application() {
    /** 进程内唯一的 AppViewModel,首次访问时创建。 */
    val appVm: AppViewModel by lazy { AppViewModel(this) }
}
