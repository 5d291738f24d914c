package app.notify

import com.onesignal.notifications.internal.data.INotificationRepository.NotificationData as NotificationMessage

/**
 * 通知处理器接口
 * 定义通知处理的基础接口
 */
internal interface NotificationProcessor {

    /**
     * 处理单个通知
     */
    suspend fun processNotification(
        notification: NotificationMessage,
        dataList: Int = 0)

    /**
     * 开始处理通知
     */
    suspend fun process()
}
