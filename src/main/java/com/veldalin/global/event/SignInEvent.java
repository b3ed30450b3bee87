package com.veldalin.global.event;

/**
 * Sign in event, simple event, only a tag
 */
public class SignInEvent {
}
