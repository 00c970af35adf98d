// Stand-in for the IDE host: an open project.
package com.intellij.openapi.project

class Project
