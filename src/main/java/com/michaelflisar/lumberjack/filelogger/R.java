package com.michaelflisar.lumberjack.filelogger;

public final class R {
}
