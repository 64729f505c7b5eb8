package com.mobile.bizo.videolibrary.epidemicsound;

import java.io.Serializable;

/**
 * A track of the Epidemic Sound music catalogue; this app offers none, so it is only a type.
 */
public class EpidemicSoundTrack implements Serializable {
}
