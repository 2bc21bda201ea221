package com.evtavan.msa.bean;

import java.io.Serializable;

/**
 * One drive of a tape library, as TapeLibraryInformation.di holds it.
 */
public class DriveInformation implements Serializable {
}
