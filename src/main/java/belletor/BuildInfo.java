/*
 * Holds fixed build metadata about the source revision as string and boolean constants for static
 * reads; the private constructor keeps the class from being instantiated.
 */
package belletor;

public final class BuildInfo {
    public static final String GIT_AUTHOR = "jdoe";
    public static final String GIT_BODY = "";
    public static final String GIT_BRANCH = "p2p_bug_fix";
    public static final String GIT_DATE = "26111210";
    public static final boolean GIT_DIRTY = true;
    public static final String GIT_HASH = "4107d1bd0e7f0166412601b9ce8d4e06da447be2";
    public static final String GIT_SHORT_HASH = "4107d1b";
    public static final String GIT_SUBJECT = "Merge branch 'p2p_bug_fix' of https://git.example/team/player into p2p_bug_fix";

    private BuildInfo() {}
}
