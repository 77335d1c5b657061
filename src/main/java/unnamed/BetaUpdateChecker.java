package unnamed;

/**
 * Made by KDActivity.onResume when a beta build resumes. Its callers hand it nothing and call
 * nothing on it, and the beta update server is not part of this project, so it does no work.
 */
public class BetaUpdateChecker {
}
