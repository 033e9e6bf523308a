package com.calvemex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SmsServerTheme {
                // Scaffold's inner padding goes to the Box so MainScreen stays clear of the
                // scaffold's bars. Its content is centred within the remaining area.
                androidx.compose.material3.Scaffold { padding ->
                    Box(
                        modifier = androidx.compose.ui.Modifier.padding(padding),
                        contentAlignment = androidx.compose.ui.Alignment.Center
                    ) {
                        MainScreen()
                    }
                }
            }
        }
    }
}
