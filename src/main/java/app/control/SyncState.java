package app.control;

/**
 * Stage of a network's cloud sync. Network2.advanceSync switches on the ordinal: 2 resolve, 3
 * login, 4 upload images, 5 sync, 6 download images; 0 means no sync is running.
 */
public enum SyncState {
    STATE_NONE,
    STATE_STARTED,
    STATE_RESOLVE,
    STATE_LOGIN,
    STATE_UPLOAD_IMAGES,
    STATE_SYNC,
    STATE_DOWNLOAD_IMAGES;
}
