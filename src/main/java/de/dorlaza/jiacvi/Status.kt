package de.dorlaza.jiacvi
