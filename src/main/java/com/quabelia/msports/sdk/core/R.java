package com.quabelia.msports.sdk.core;

public final class R {}
