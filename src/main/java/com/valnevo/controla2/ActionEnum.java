/*
 * Holds the four access actions with the integer codes exchanged with the server; fromInt maps a
 * code back, returning null for any other number.
 */
package com.valnevo.controla2;

public enum ActionEnum {
    Enter(1), Pause(2), Resume(3), Exit(4);

    private int _value;

    ActionEnum(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    public static ActionEnum fromInt(int value) {
        for (ActionEnum action : ActionEnum.values()) {
            if (action.getValue() == value) return action;
        }
        return null;
    }
}
