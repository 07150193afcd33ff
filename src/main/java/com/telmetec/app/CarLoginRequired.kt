/*
 * Thrown when a catalog request needs a cookie the account lacks.
 */
package com.telmetec.app

class CarLoginRequired :
    IllegalStateException("Bitte zuerst in der OBG STREAM App anmelden.")
