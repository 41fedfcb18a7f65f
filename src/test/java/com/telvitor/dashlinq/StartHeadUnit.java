package com.telvitor.dashlinq;

import org.robolectric.annotation.Config;

/**
 * The start command on a car head unit (README), not a test: as Start, with the head unit's model and vendor services
 * in place (HeadUnitApp), so the app takes its head-unit branch and loads the head-unit plugins.
 */
@Config(application = HeadUnitApp.class)
public class StartHeadUnit extends Start {
}
