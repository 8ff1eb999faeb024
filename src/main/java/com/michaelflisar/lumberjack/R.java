package com.michaelflisar.lumberjack;

public final class R {
}
