/*
 * Three-state conflict flag that keeps Unknown apart from No and Yes.
 */
package app.control;

public enum ConflictState {

    ConflictStateUnknown,
    ConflictStateNo,
    ConflictStateYes
}
