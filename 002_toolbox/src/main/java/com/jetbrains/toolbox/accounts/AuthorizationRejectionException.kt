/*
 * Exception type that carries only a message string and no other data.
 */
package com.jetbrains.toolbox.accounts

public class AuthorizationRejectionException(message: String) : Exception(message)
