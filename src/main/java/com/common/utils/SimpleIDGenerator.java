package com.common.utils;

/** Kept by the agent call base; the ids themselves come from com.common.server.Dao.nextID(). */
public class SimpleIDGenerator {
}
