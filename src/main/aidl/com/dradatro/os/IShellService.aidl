package com.dradatro.os;

interface IShellService {
    String exec(String command);
    int pushFile(String path, in byte[] chunk, boolean truncate);
    void destroy();
    String runStage(String scriptPath);
    String tailLog(int bytes);
    int stageStatus();
}
