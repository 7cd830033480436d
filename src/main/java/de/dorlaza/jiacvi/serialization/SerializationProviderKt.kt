package de.dorlaza.jiacvi.serialization
