package com.fentenia.data;

/**
 * Marks a class that fills the tokens of canned replies and notification texts ($subject, $requester, ...).
 */
public interface CannedReplyTokens {
}
