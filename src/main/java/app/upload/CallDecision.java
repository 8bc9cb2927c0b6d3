/*
 * Three-state call classification; UNKNOWN marks a call still undecided.
 */
package app.upload;

public enum CallDecision {
    UNKNOWN,
    WORK,
    PERSONAL
}
