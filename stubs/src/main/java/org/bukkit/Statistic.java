// Stand-in for the game server's API.
package org.bukkit;

/** Player statistics; typed ones are kept per material or per entity type. */
public enum Statistic {
    PLAY_ONE_MINUTE, LEAVE_GAME, WALK_ONE_CM, SPRINT_ONE_CM, CROUCH_ONE_CM,
    MINE_BLOCK(Type.BLOCK), USE_ITEM(Type.ITEM), BREAK_ITEM(Type.ITEM),
    KILL_ENTITY(Type.ENTITY), ENTITY_KILLED_BY(Type.ENTITY);

    /** What a statistic is kept per. */
    public enum Type {
        UNTYPED, BLOCK, ITEM, ENTITY
    }

    private final Type type;

    Statistic() {
        this(Type.UNTYPED);
    }

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
