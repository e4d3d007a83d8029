package com.zalrevex.alfamobileassistant;

/** Written by the build (templating-maven-plugin): the build's time in milliseconds. */
public final class BuildConfig {
    public static final long BUILD_TIME = ${session.startTime.time}L;
}
