package com.elsarix.extension.facebookapi.events;

/**
 * The message dialog's events carry the same data as the share dialog's.
 */
public class MessageDialogEvent extends ShareDialogEvent
{
}
