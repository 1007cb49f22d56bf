package com.cymevo.visitor.core;

/**
 * Shows one visitor pass, found as RecordExitPassDisplay finds it, without the exit button. The
 * visitor pass list opens it for the rows of its online search.
 */
public class VisitorPassDetails extends RecordExitPassDisplay {

    @Override
    protected boolean canRecordExit() {
        return false;
    }
}
