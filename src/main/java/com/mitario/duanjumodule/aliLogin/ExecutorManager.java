package com.mitario.duanjumodule.aliLogin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 一键登录的后台任务线程池
 */
public class ExecutorManager {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void run(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
