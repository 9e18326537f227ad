// Stand-in for the Firebase Realtime Database reference: the app only holds and hands it on.
package com.google.firebase.database

class DatabaseReference internal constructor()
