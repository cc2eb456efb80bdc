package com.sollavo.v2.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The full player of the played show, opened from the player's notification.
 */
public class ExpandedPlayerActivity extends AppCompatActivity {
}
