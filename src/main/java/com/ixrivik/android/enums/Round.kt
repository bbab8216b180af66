/*
 * These are bare constants without data; only Down versus Up is compared.
 */
package com.ixrivik.android.enums

/**
 * Direction in which a partial calendar bar unit is rounded.
 */
enum class Round {
    Down,
    Up
}
