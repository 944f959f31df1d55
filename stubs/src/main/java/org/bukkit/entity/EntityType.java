// Stand-in for the Paper server API: only the members the plug-in calls.
package org.bukkit.entity;

public enum EntityType { ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, COW, PIG, SHEEP, CHICKEN, VILLAGER, ITEM }
