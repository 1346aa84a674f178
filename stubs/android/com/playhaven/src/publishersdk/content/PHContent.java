package com.playhaven.src.publishersdk.content;

/** Stand-in for the PlayHaven ad service's content, handed to the display callbacks. */
public class PHContent {
}
