package downloads;

/**
 * Thrown when a download can't be created.
 */
public class DownloadException extends Exception {
}
