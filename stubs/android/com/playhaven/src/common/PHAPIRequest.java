package com.playhaven.src.common;

/** Stand-in for the PlayHaven ad service's base request type. */
public class PHAPIRequest {
}
