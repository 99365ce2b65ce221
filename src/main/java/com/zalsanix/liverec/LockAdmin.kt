package com.zalsanix.liverec

import android.app.admin.DeviceAdminReceiver

/** 设备管理员接收器。 */
class LockAdmin : DeviceAdminReceiver()
