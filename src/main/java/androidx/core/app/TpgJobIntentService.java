package androidx.core.app;

/**
 * The project's own base of its job services (NotificationScheduler, LocalNotificationService,
 * BgUploadService); the work itself is JobIntentService's.
 */
public abstract class TpgJobIntentService extends JobIntentService {
}
