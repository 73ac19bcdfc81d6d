/*
 * Fixed set of four tab values: home, folders, shared and profile.
 */
package br.com.zenteria.h6notas.ui

enum class Tab { HOME, FOLDERS, SHARED, PROFILE }
