package com.veldalin.global.event;

/**
 * Sign out event, simple event , only a tag
 */
public class SignOutEvent {

}
