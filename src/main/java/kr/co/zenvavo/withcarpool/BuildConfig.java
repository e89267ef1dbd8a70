package kr.co.zenvavo.withcarpool;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
